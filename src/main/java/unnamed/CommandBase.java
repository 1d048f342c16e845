/*
 * Abstract ActivatableView subclass that declares no members of its own.
 */
package unnamed;

public abstract class CommandBase extends ActivatableView {
}
