package belvidor.realtime.sdk.installfw.typedefs.scanners;

import belvidor.realtime.sdk.installfw.typedefs.selectors.IFileSelector;

/**
 * A scanner that also applies file selectors.
 */
public interface ISelectorScanner
{
	void setSelectors(IFileSelector[] selectors);
}
