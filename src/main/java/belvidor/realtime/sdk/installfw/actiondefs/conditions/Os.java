/*
 * Condition that asks PlatformHelper whether the running platform matches the given family, name,
 * architecture and version. Each setter lower-cases its attribute, and attributes that were never
 * set stay null when passed along. init performs no validation, so any combination, including
 * none, is accepted.
 */
package belvidor.realtime.sdk.installfw.actiondefs.conditions;

import belvidor.realtime.sdk.installfw.core.AComponent;
import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.helpers.PlatformHelper;

public class Os extends AComponent implements ICondition
{
        private String family = null;
        private String name = null;
        private String arch = null;
        private String version = null;

        public void setFamily(String family)
        {
                // Lower-casing at set time means this stored form is what isPlatform receives; no
                // property substitution is applied.
                this.family = family.toLowerCase();
        }

        public void setName(String name)
        {
                this.name = name.toLowerCase();
        }

        public void setArch(String arch)
        {
                this.arch = arch.toLowerCase();
        }

        public void setVersion(String version)
        {
                this.version = version.toLowerCase();
        }

        public void init() throws InstallException
        {
        }

        public boolean evaluate() throws InstallException
        {
                // How a null attribute is matched is left to isPlatform.
                return(PlatformHelper.getInstance().isPlatform(family, name, arch, version));
        }

}
