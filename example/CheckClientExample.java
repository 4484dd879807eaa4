// Stand-in for the install4j installer: sets the variables from the arguments and calls the action.
import com.garravo.speedfeed.driver.install.CheckClientAction;
import com.install4j.api.context.InstallerContext;
import java.lang.reflect.Proxy;
import java.util.*;

/**
 * Runs CheckClientAction outside an installer. The command-line arguments fill, in order, the URL,
 * username and installation-code variables, and a dynamic proxy backed by a map acts as the
 * InstallerContext. The program then prints the action's result and the two check variables the
 * action wrote into that map.
 */
public class CheckClientExample {
	public static void main(String[] args) throws Exception {
		String[] names = { "speedfeed.config.current.url", "username", "installationcode" };
		Map<String, Object> variables = new HashMap<>();
		// More than three arguments throw ArrayIndexOutOfBoundsException; fewer leave the later
		// variables unset, so lookups return null.
		for (int i = 0; i < args.length; i++) {
			variables.put(names[i], args[i]);
		}
		// setVariable stores into the map and returns the previous value; any other method is
		// answered as a map lookup of its first argument.
		InstallerContext context = (InstallerContext) Proxy.newProxyInstance(CheckClientExample.class.getClassLoader(),
				new Class<?>[] { InstallerContext.class }, (proxy, method, a) -> method.getName().equals("setVariable")
						? variables.put((String) a[0], a[1]) : variables.get(a[0]));
		System.out.println(new CheckClientAction().install(context));
		System.out.println(variables.get("speedfeed.client.checked"));
		System.out.println(variables.get("speedfeed.client.checked.error"));
	}
}
