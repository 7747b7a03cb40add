package kd.bos.permission.cache.model;

// A user's info: the true name.
public class User {

    private String ftruename;

    public String getFtruename() {
        return ftruename;
    }

    public void setFtruename(String ftruename) {
        this.ftruename = ftruename;
    }
}
