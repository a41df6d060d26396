/*
 * Login kinds with integer codes; fromValue maps 0 to SNS and 1 to PHONE and returns null for any
 * other code, including NONE's own -1.
 */
package tv.evnono.fiesta.data.login;

public enum LoginType {
    NONE(-1),
    SNS(0),
    PHONE(1);

    private int value = 0;
    private LoginType(int value) {
        this.value = value;
    }

    public static LoginType fromValue(int value) {
        switch (value) {
            case 0:
                return SNS;
            case 1:
                return PHONE;
        }
        return null;
    }

    public int getValue() {
        return value;
    }
}
