/*
 * Wraps a single remark string in a public field set by the constructor.
 */
package tv.evnono.fiesta.data.model.user.req;

public class Remark {
    public String remark;

    public Remark(String remark) {
        this.remark = remark;
    }
}
