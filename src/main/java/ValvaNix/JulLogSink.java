package ValvaNix;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

public class JulLogSink extends LogSink {
	private java.util.logging.Logger logger;
	private String prefix;
	private String sourceMethod;

	public JulLogSink(String url, int level, String title) {
		super(title);
		String categoryName = url.substring("JAVASYNCLOG://".length());
		// A URL that is only the prefix gives an empty name, which falls back to CData.
		if (categoryName.length() == 0)
			categoryName = "CData";
		this.level = level;

		// Reuses a logger already registered with the LogManager; otherwise getLogger creates one.
		logger = LogManager.getLogManager().getLogger(categoryName);
		if (logger == null)
			logger = java.util.logging.Logger.getLogger(categoryName);
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setSourceMethod(String sourceMethod) {
		this.sourceMethod = sourceMethod;
	}

	@Override
	protected void write(int severity, String message) {
		Level julLevel = toJulLevel(severity);
		// java.util.logging publishes a record at Level.OFF, the highest level, so it is dropped here.
		if (julLevel != Level.OFF)
			logger.logp(julLevel, "CData", sourceMethod, message);
	}

	@Override
	protected boolean isEnabled() {
		return logger != null;
	}

	@Override
	protected void appendPrefix(StringBuilder builder) {
		if (Strings.isBlank(prefix))
			return;
		builder.append(prefix);
	}

	private Level toJulLevel(int severity) {
		switch (severity) {
			case 0:
				return Level.WARNING;
			case 1:
				return Level.INFO;
			case 2:
				return Level.CONFIG;
			case 3:
				return Level.FINE;
			case 4:
				return Level.FINER;
			case 5:
				return Level.FINEST;
			default:
				// Severities outside 0 to 5, negatives included, map to OFF and are never logged.
				return Level.OFF;
		}
	}

}
