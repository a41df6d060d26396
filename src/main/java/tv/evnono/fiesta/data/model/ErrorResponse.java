/*
 * Serializable error payload: code, description, message and a show-in-client flag.
 */
package tv.evnono.fiesta.data.model;

import java.io.Serializable;

public class ErrorResponse implements Serializable {

    public int errCode;
    public String errDesc;
    public boolean showInClient;
    public String errMsg;
}
