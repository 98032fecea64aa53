// Stand-in for the host framework's REST error response: the exception's HTTP status with the JSON
// body {"error_code": ..., "error_description": ...}.
package com.me.ems.framework.common.api.response;

import com.me.ems.framework.common.api.utils.APIException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import org.json.JSONObject;

public class APIResponse {
    public static Response errorResponse(APIException exception) {
        JSONObject body = new JSONObject();
        body.put("error_code", exception.getErrorCode());
        body.put("error_description", exception.getErrorDescription());
        return Response.status(exception.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(body.toString()).build();
    }
}
