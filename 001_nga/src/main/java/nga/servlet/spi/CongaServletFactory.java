package nga.servlet.spi;

/**
 * Makes the parameter parser and the result writer used when a request names none.
 */
public interface CongaServletFactory {
	public ParameterParser createParameterParser();

	public ResultWriter createResultWriter();
}
