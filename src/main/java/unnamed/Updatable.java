/*
 * Declares one callback that receives a time value and a DirtyRegion.
 */
package unnamed;

public interface Updatable {
   void update(long time, DirtyRegion region);
}
