// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.mvc.report;

import java.util.List;

import kd.bos.form.FormShowParameter;
import kd.bos.host.FormView;

/** A report form's view (metadata type "report"). */
public class ReportView extends FormView {
    public ReportView(FormShowParameter parameter, FormView parent, String entity, List<String> pluginClasses) {
        super(parameter, parent, entity, pluginClasses);
    }

    public String getFormId() {
        return getEntityId();
    }
}
