/*
 * Runs both command-line programs against a HostServer that takes any free port and, as the
 * assertions expect, writes one line per service call it carries out to the served buffer: the
 * service, the logged-in user, then the parameters. Each test reads that buffer and the captured
 * standard error, so an empty served buffer means no call got through.
 */
package com.zallador.deployer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.HostServer;

/**
 * Runs both command-line programs against the host server stand-in, started on a free port.
 */
public class DeployerCommandsTest
{
	/**
	 * A fresh temporary folder for each test holds the ACDL and zip files handed to the programs.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Filled by the server with one line per service call it accepts.
	 */
	private final ByteArrayOutputStream served = new ByteArrayOutputStream();
	/**
	 * Receives everything the programs print to System.err while a test runs.
	 */
	private final ByteArrayOutputStream errors = new ByteArrayOutputStream();
	/**
	 * Kept so that the test after this one prints to the real standard error again.
	 */
	private final PrintStream standardError = System.err;
	private HostServer server = null;

	@Before
	public void startServer() throws Exception
	{
		// Port 0 lets the server pick a free port, which getPort then reports; the default account
		// is Administrator with password manage.
		server = new HostServer(0, "Administrator", "manage", new PrintStream(served, true));
		server.start();
		// Redirected after the server starts, so only the programs' output lands in errors.
		System.setErr(new PrintStream(errors, true));
	}

	@After
	public void restoreStandardError()
	{
		// Without this, every later test class would keep writing into a buffer of this one.
		System.setErr(standardError);
	}

	@Test
	public void deployHandsBothFilesToTheServer() throws Exception
	{
		File acdl = folder.newFile("package.acdl");
		File zip = folder.newFile("package.zip");
		// The zip gets 3 bytes and the ACDL stays empty, so the served line must report 3 bytes
		// and 0 bytes.
		Files.write(zip.toPath(), "abc".getBytes("UTF-8"));

		// The arguments to main are, in order, the ACDL path, the zip path and the port.
		ConfigurationProvisioner.main(new String[] { acdl.getPath(), zip.getPath(), String.valueOf(server.getPort()) });

		assertEquals("wm.server.deployer:deployObjectWithACDL user=Administrator"
				+ " packageData=3 bytes sha256:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"
				+ " acdlData=0 bytes sha256:e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855",
				served.toString("UTF-8").trim());
	}

	@Test
	public void deployWithAMissingFileStopsBeforeTheServer() throws Exception
	{
		File zip = folder.newFile("package.zip");

		// deploy is called directly with an ACDL path that was never created.
		ConfigurationProvisioner.deploy(new File(folder.getRoot(), "missing.acdl").getPath(), zip.getPath(), server.getPort());

		// The error output has to name the missing file, and the message shows that output if the
		// assertion fails.
		assertTrue(errors.toString("UTF-8"), errors.toString("UTF-8").contains("missing.acdl"));
		assertEquals("", served.toString("UTF-8"));
	}

	@Test
	public void deployLogsInWithTheConfiguredAccount() throws Exception
	{
		// A second server that accepts only the account deployer / secret, so a login with the
		// default account would be refused.
		HostServer configured = new HostServer(0, "deployer", "secret", new PrintStream(served, true));
		configured.start();
		File acdl = folder.newFile("package.acdl");
		// The deployer.user and deployer.password properties replace the default account for
		// deploy.
		System.setProperty("deployer.user", "deployer");
		System.setProperty("deployer.password", "secret");
		try
		{
			// The same empty file serves as both ACDL and package.
			ConfigurationProvisioner.deploy(acdl.getPath(), acdl.getPath(), configured.getPort());
		}
		finally
		{
			// Cleared in finally so that later tests log in with the default account again, even
			// if deploy throws.
			System.clearProperty("deployer.user");
			System.clearProperty("deployer.password");
		}

		assertTrue(errors.toString("UTF-8"), served.toString("UTF-8").startsWith("wm.server.deployer:deployObjectWithACDL user=deployer "));
	}

	@Test
	public void exportInvokesTheExportServiceWithTheTag() throws Exception
	{
		// The arguments are host, user, password, port and version tag; the tag comes back as
		// versionTag and exportType is run.
		ExportDeployerAssests.main(new String[] { "localhost", "Administrator", "manage", String.valueOf(server.getPort()), "v1" });

		assertEquals("wm.server.deployer:export user=Administrator exportType=run versionTag=v1", served.toString("UTF-8").trim());
	}

	@Test
	public void exportWithAWrongPasswordPrintsTheRefusal() throws Exception
	{
		// create is called with the wrong password for Administrator.
		ExportDeployerAssests.create("localhost", "Administrator", "wrong", server.getPort(), "v1");

		// The refusal appears on standard error, and the served buffer stays empty because no
		// service runs without a login.
		assertTrue(errors.toString("UTF-8"), errors.toString("UTF-8").contains("ServiceException: Login refused"));
		assertEquals("", served.toString("UTF-8"));
	}
}
