/*
 * Asks a remote Integration Server's deployer to run an export under a given version tag, over a
 * connection opened with the supplied credentials.
 */
package com.zallador.deployer;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;

public class ExportDeployerAssests {
	public static boolean create(String host, String user, String pwd, int port, String versionTag) {
		Context context = new Context();
		try {
			context.connect(host, port, user, pwd);
			// Only the version tag varies between calls; exportType is always run.
			IData in = IDataFactory.create(new Object[][]{
					{"exportType", "run"},
					{"versionTag", versionTag}
	      });
			context.invoke(NSName.create("wm.server.deployer:export"), in);
			return true;
		} catch (ServiceException e) {
			// Failures are printed and not rethrown; create returns false when the export did
			// not run.
			e.printStackTrace();
			return false;
		} finally {
			context.disconnect();
		}
	}

	public static void main(String[] args) {
		// Arguments are host, user, password, port and tag, in that order.
		if (!create(args[0], args[1], args[2], Integer.parseInt(args[3]), args[4])) {
			System.exit(1);
		}
	}
}
