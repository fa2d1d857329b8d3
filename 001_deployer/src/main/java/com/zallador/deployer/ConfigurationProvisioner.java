/*
 * Deploys a package archive and its ACDL descriptor to an Integration Server on this machine,
 * sending both files' bytes to the server's deployer service; main maps a false result to exit
 * status 1.
 */
package com.zallador.deployer;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.client.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.Files;

import java.io.File;
import java.io.IOException;

public class ConfigurationProvisioner {
	public static boolean deploy(String acdl, String zip, int port) {
		Context context = new Context();
		try {
			File acdlFile = new File(acdl);
			File zipFile = new File(zip);

			// Both files are read before connecting, so a missing file fails with IOException
			// before any server call.
			byte[] acdlData = Files.readFully(acdlFile);
			byte[] zipData = Files.readFully(zipFile);

			// The login comes from the settings deployer.user and deployer.password, which default
			// to the server's built-in account.
			context.connect("localhost", port, System.getProperty("deployer.user", "Administrator"), System.getProperty("deployer.password", "manage"));
			IData in = IDataFactory.create(new Object[][]{
					{"packageData", zipData},
					{"acdlData", acdlData}
	      });
			context.invoke(NSName.create("wm.server.deployer:deployObjectWithACDL"), in);
			return true;
		} catch (IOException | ServiceException e) {
			e.printStackTrace();
			return false;
		} finally {
			context.disconnect();
		}
	}

	public static void main(String[] args) {
		// Arguments are ACDL path, archive path, then port; fewer than three, or a non-numeric
		// port, throws instead of returning false.
		if (!deploy(args[0], args[1], Integer.parseInt(args[2]))) {
			System.exit(1);
		}
	}
}
