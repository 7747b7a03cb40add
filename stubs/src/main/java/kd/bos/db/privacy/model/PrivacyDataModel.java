// Stand-in for the platform's privacy data model: a privacy setting of an entity field.
package kd.bos.db.privacy.model;

public class PrivacyDataModel {
}
