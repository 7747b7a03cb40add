// Stand-in for the platform's ORM design error: raised for an unknown entity property.
package kd.bos.dataentity.exception;

public class ORMDesignException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ORMDesignException(String message) {
        super(message);
    }
}
