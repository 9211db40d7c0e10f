/*
 * Observer-pattern subject contract: register observers, remove observers and push data updates.
 */
package welvetra.whitelabeled.xxx;

public interface Observable {
    public void registerObserver(Observer observer);

    public void removeObserver(Observer observer);

    public void updateData();
}
