/*
 * Declares a single execute action with no arguments and no result, for implementers to supply.
 */
package welvetra.whitelabeled.xxx.interfaces;

public interface Command {

	void execute();
}
