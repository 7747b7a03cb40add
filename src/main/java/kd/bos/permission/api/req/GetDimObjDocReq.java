package kd.bos.permission.api.req;

// Request for the documents of dimension objects.
public class GetDimObjDocReq {

    public GetDimObjDocReq() {
    }
}
