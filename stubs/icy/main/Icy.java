// Stand-in for Icy's launcher: of "-hl -x CLASS" it only creates the plugin CLASS and calls its run().
package icy.main;

import icy.plugin.abstract_.PluginActionable;

public class Icy {

	public static void main(String[] args) throws Exception {
		// Unlike Icy, ignores -hl.
		for (int i = 0; i < args.length - 1; i++) {
			if (args[i].equals("-x"))
				((PluginActionable) Class.forName(args[i + 1]).getDeclaredConstructor().newInstance()).run();
		}
	}

}
