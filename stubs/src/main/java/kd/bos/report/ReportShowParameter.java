// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

/** Opens a report form. */
public class ReportShowParameter extends FormShowParameter {
}
