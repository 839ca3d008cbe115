/*
 * ConfigPage subclass that declares nothing of its own and inherits all behavior.
 */
package unnamed;

public final class EmptyConfigPage
  extends ConfigPage
{
}
