/* Stand-in for the platform's module initializer type, named in a module's ATG-Nucleus-Initializer attribute. */
package atg.applauncher.initializer;

public interface Initializer
{
  void initialize();
}
