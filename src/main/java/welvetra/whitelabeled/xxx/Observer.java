/*
 * Single-method listener contract for Observable, with updateData as the only callback.
 */
package welvetra.whitelabeled.xxx;

public interface Observer {
    public void updateData();
}
