// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo, Toast
}
