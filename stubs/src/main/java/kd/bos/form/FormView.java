// Stand-in for the platform's form view, a plain one: it keeps the error notifications it is asked to show.
package kd.bos.form;

import java.util.ArrayList;
import java.util.List;

public class FormView implements IFormView {

    private final List<String> errorNotifications = new ArrayList<>();

    @Override
    public void showErrorNotification(String message) {
        errorNotifications.add(message);
    }

    public List<String> getErrorNotifications() {
        return errorNotifications;
    }
}
