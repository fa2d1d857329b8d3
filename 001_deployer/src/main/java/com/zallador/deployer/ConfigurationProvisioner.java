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
	public static void deploy(String acdl, String zip, int port) {
		try {
			Context context = new Context();
			File acdlFile = new File(acdl);
			File zipFile = new File(zip);

			// Both files are read before connecting, so a missing or unreadable file ends the call
			// without contacting the server.
			byte[] acdlData = Files.readFully(acdlFile);
			byte[] zipData = Files.readFully(zipFile);

			context.connect("localhost", port, "Administrator", "manage");
			IData in = IDataFactory.create(new Object[][]{
					{"packageData", zipData},
					{"acdlData", acdlData}
	      });
			context.invoke(NSName.create("wm.server.deployer:deployObjectWithACDL"), in);
		} catch (IOException | ServiceException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// Arguments are the ACDL path, the package zip path and the port; a non-numeric port
		// throws before deploy runs.
		deploy(args[0], args[1], Integer.parseInt(args[2]));
	}
}
