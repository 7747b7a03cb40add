// Stand-in for the platform's form view: shows notifications to the user.
package kd.bos.form;

public interface IFormView {

    void showErrorNotification(String message);
}
