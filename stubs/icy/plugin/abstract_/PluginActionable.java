// Stand-in for Icy's PluginActionable: Icy is not served by Maven Central.
package icy.plugin.abstract_;

public abstract class PluginActionable {

	public abstract void run();

}
