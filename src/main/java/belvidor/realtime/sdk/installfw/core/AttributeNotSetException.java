package belvidor.realtime.sdk.installfw.core;

/**
 * Thrown when a required attribute of an element has no value.
 */
public class AttributeNotSetException extends InstallException
{
	public AttributeNotSetException(AComponent component, String attribute)
	{
		super(component, "Attribute \"" + attribute + "\" is required" +
			(component == null ? "." : " for element \"" + component.getElementName() + "\"."), Project.Severity.ERROR);
	}
}
