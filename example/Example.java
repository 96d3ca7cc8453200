/*
 * Sends one command to ImpRestServices at the given server root: publish or delete-file act on a
 * file, and any other word deletes by package. A PublishException prints its message and exits
 * with its code.
 */
import java.io.File;

import com.ibm.appcenter.ant.ImpRestServices;
import com.ibm.appcenter.ant.PublishException;

/**
 * The library's one short example, as a build script would call it:
 * Example <serverRoot> publish <file>
 * Example <serverRoot> delete-file <file>
 * Example <serverRoot> delete <pkg> [<os> [<version>]]
 */
public class Example {
	public static void main(String[] args) {
		ImpRestServices services = new ImpRestServices();
		services.setServerRoot(args[0]);
		try {
			if (args[1].equals("publish")) {
				services.publish(new File(args[2]));
			} else if (args[1].equals("delete-file")) {
				services.delete(new File(args[2]));
			} else if (args.length == 3) {
				services.delete(args[2]);
			} else if (args.length == 4) {
				services.delete(args[2], args[3]);
			} else {
				services.delete(args[2], args[3], args[4]);
			}
		} catch (PublishException e) {
			System.err.println(e.getMessage());
			System.exit(e.getCode());
		}
	}
}
