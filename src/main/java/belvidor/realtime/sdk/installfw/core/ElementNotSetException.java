package belvidor.realtime.sdk.installfw.core;

/**
 * Thrown when a required nested element is missing.
 */
public class ElementNotSetException extends InstallException
{
	public ElementNotSetException(AComponent component, String element)
	{
		super(component, "Nested element \"" + element + "\" is required" +
			(component == null ? "." : " for element \"" + component.getElementName() + "\"."), Project.Severity.ERROR);
	}
}
