/*
 * Holds an int that is either used as it stands or, when flagged indirect, mapped through the
 * display held in Resources.display; an indirect -1 is returned as -1 without a lookup. The int
 * and flag are written and read as a pair, while boxedValue keeps the first resolved result in a
 * transient field that is not persisted.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class PersistedIndex implements Persistable {

    private int value;

    private boolean indirect;

    private transient Integer cachedValue;
    
    public PersistedIndex(int value,boolean indirect){
        this.value = value;
        this.indirect = indirect;
    }

    public Integer boxedValue() {
        // Resolves only on the first call, so later calls return the same Integer even if the
        // display's mapping changes afterwards.
        if(cachedValue == null){
            cachedValue = new Integer(resolvedValue());
        }
        return cachedValue;
    }

    public int resolvedValue() {
        if(!indirect){
            return value;
        }else{
            if(value == -1){
                return -1;
            }else{
                CanvasDisplay display = Resources.display;
                if(display == null){
                    throw new IllegalStateException();
                }
                return display.resolve(value);
            }
        }
    }

    public String toString() {
        try {
            return Integer.toHexString(resolvedValue());
        } catch (IllegalStateException ex) {
            // With no display set, resolution throws and the text falls back to Object's default
            // form.
            return super.toString();
        }
    }


    public PersistedIndex(){}
    
    /**
     * The read order must match writeTo: the int first, then the boolean.
     */
    public void readFrom(DataInputStream in) throws IOException {
        this.value = in.readInt();
        this.indirect = in.readBoolean();
    }

    public void writeTo(DataOutputStream out) throws IOException {
        out.writeInt(value);
        out.writeBoolean(indirect);
    }
}
