package kd.bos.permission.model;

// A check-permission entity mapping to save.
public class SaveEntityMapInfo {

    public SaveEntityMapInfo() {
    }
}
