package com.garrirel.bootmanager.utilities;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Runs command lines in a shell. The su field is a root shell: the line is written to su's input
 * and the call waits for su to exit.
 */
public class ShellCommand {
	public SH su = new SH("su");

	public class SH {
		private final String shell;

		public SH(String SHELL) {
			shell = SHELL;
		}

		public CommandResult runWaitFor(String command) {
			try {
				Process process = Runtime.getRuntime().exec(shell);
				OutputStream in = process.getOutputStream();
				// The command goes in as one line of su's input. Closing the input lets su exit
				// after running it.
				in.write((command + "\n").getBytes());
				in.close();
				String stdout = read(process.getInputStream());
				String stderr = read(process.getErrorStream());
				// The exit code is taken only after both outputs are read to their end.
				return new CommandResult(process.waitFor(), stdout, stderr);
			} catch (IOException | InterruptedException e) {
				// On failure exit_value and stdout are null and stderr holds the exception text,
				// so callers log it like shell errors.
				return new CommandResult(null, null, e.toString());
			}
		}
	}

	/** Empty output reads as null. */
	private static String read(InputStream stream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		stream.transferTo(out);
		return out.size() == 0 ? null : out.toString();
	}

	public static class CommandResult {
		public final Integer exit_value;
		public final String stdout;
		public final String stderr;

		CommandResult(Integer exit_value, String stdout, String stderr) {
			this.exit_value = exit_value;
			this.stdout = stdout;
			this.stderr = stderr;
		}
	}
}
