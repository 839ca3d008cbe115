/*
 * HelpPage subclass that declares nothing of its own and inherits all behavior.
 */
package unnamed;

public final class EmptyHelpPage
  extends HelpPage
{
}
