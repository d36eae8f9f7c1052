/*
 * Plain record of one key; every field defaults to an empty string, not null.
 */
package keymanager;

public class Key {

    public String id = "";
    public String method  = "";
    public String type  = "";
    public String source  = "";
    public String keydata  = "";

    /**
     * Two keys are equal when id, method and type match; source and keydata are ignored.
     */
    public boolean equals(final Object o) {
        if (!(o instanceof Key)) {
            return false;
        }
        Key okey = (Key)o;
        if
        (  okey.id.equals(this.id)
        && okey.method.equals(this.method)
        && okey.type.equals(this.type)
        ) {
            return true;
        }
        return false;
    }
}
