/*
 * Keeps installer images keyed by string in a JFace ImageRegistry, with a parallel map of their
 * ImageDescriptors. The first access to either through its getter creates both and declares the
 * standard images from the images folder on the classpath. declareImage first checks that a
 * descriptor can produce an image and only then stores it in both the map and the registry.
 * dispose frees the registry's images and clears both fields, so the next access rebuilds them and
 * declares the standard images again. One shared instance is kept in a static field.
 */
package belvidor.realtime.sdk.installfw.helpers;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

import belvidor.realtime.sdk.installfw.core.InstallException;
import belvidor.realtime.sdk.installfw.core.Project;

/**
 * <tt>ImageHelper</tt> handles all image resources used by the installer. When declaring your own images either use
 * the declareSharedImage or declareImage.
 * <p>
 */
public class ImageHelper {
    /******************************************************************************
     * CONSTANTS
     ******************************************************************************/

    /**
     * Path to the images folder.
     */
    public static final String IMAGE_PATH = "resources/images/";

    /**
     * Keys of the standard images.
     */
    public class Constants {
        // NB: Try to keep in sync with declareImages().

        public static final String IMG_DLG_HEADER = "IMG_DLG_HEADER";
        public static final String IMG_DLG_BANNER = "IMG_DLG_BANNER";
        public static final String IMG_DLG_DISKSPACE = "IMG_DLG_DISKSPACE";
        public static final String IMG_DLG_INSTALL = "IMG_DLG_INSTALL";
        public static final String IMG_DLG_ICON_16 = "IMG_DLG_ICON_16";
        public static final String IMG_DLG_ICON_32 = "IMG_DLG_ICON_32";
        public static final String IMG_VIEW_ERROR = "IMG_VIEW_ERROR";
        public static final String IMG_VIEW_INFO = "IMG_VIEW_INFO";
        public static final String IMG_VIEW_REFRESH = "IMG_VIEW_REFRESH";
        public static final String IMG_VIEW_WARNING = "IMG_VIEW_WARNING";
    }

    /******************************************************************************
     * CLASS MEMBERS
     ******************************************************************************/

    private static ImageHelper image_helper = null;

    /******************************************************************************
     * INSTANCE MEMBERS
     ******************************************************************************/

    // OWNED

    /**
     * The image descriptors.
     */
    private Map<String, ImageDescriptor> image_descriptors = null;

    /**
     * The registry of images.
     */
    private ImageRegistry image_registry = null;

    /******************************************************************************
     * CONSTRUCTION
     ******************************************************************************/

    protected ImageHelper() {
    }

    /**
     * Lazily creates the shared instance; the images themselves are created later, on first access
     * to the map or the registry.
     */
    public static ImageHelper getInstance() {
        if (image_helper == null) {
            image_helper = new ImageHelper();
        }

        return image_helper;
    }

    /**
     * createImage(false) returns null instead of a default image when the descriptor cannot be
     * loaded, which lets the failure be detected here.
     */
    public void declareImage(final String key, final ImageDescriptor descriptor) {
        // TEST IMAGE
        final Image image = descriptor.createImage(false);

        // Nothing is stored when the test fails; the unchecked InstallException carries WARNING
        // severity.
        if (image == null) {
            throw new InstallException("Unable to declare image \"" + key + "\".", Project.Severity.WARNING);
        }

        // The test image is freed at once so the only live image for this key is the one the
        // registry creates.
        image.dispose();

        // STORE DESCRIPTOR
        getImageDescriptors().put(key, descriptor);

        // STORE IMAGE TOO
        getImageRegistry().put(key, descriptor);
    }

    /**
     * Class.getResource resolves a path without a leading slash relative to this class's package,
     * so shared image paths are found beside this class.
     */
    public void declareImage(final String key, final String path) {
        declareImage(key, ImageDescriptor.createFromURL(getClass().getResource(path)));
    }

    /**
     * Calling this before anything was created, or twice, returns early; afterwards both fields
     * are null and are rebuilt on next use.
     */
    public void dispose() {
        if (image_registry == null) {
            return;
        }

        image_registry.dispose();
        image_registry = null;
        image_descriptors = null;
    }

    /**
     * ImageRegistry.get returns null for a key that was never declared.
     */
    public Image getImage(final String key) {
        return getImageRegistry().get(key);
    }

    /**
     * Returns null for an undeclared key.
     */
    public ImageDescriptor getImageDescriptor(final String key) {
        return getImageDescriptors().get(key);
    }

    /**
     * Declares ten images; being protected, a subclass can override it to add or replace the
     * standard set.
     */
    protected void declareImages() {
        // NB: Try to keep in sync with Constants
        declareSharedImage(Constants.IMG_DLG_HEADER, "header.png");
        declareSharedImage(Constants.IMG_DLG_BANNER, "banner.png");
        declareSharedImage(Constants.IMG_DLG_DISKSPACE, "diskspace.png");
        declareSharedImage(Constants.IMG_DLG_INSTALL, "install.png");
        declareSharedImage(Constants.IMG_DLG_ICON_16, "setup16.png");
        declareSharedImage(Constants.IMG_DLG_ICON_32, "setup32.png");
        declareSharedImage(Constants.IMG_VIEW_ERROR, "error.png");
        declareSharedImage(Constants.IMG_VIEW_INFO, "info.png");
        declareSharedImage(Constants.IMG_VIEW_REFRESH, "refresh.png");
        declareSharedImage(Constants.IMG_VIEW_WARNING, "warning.png");
    }

    // Declares an image found under the images folder.
    protected void declareSharedImage(final String key, final String path) {
        // For example "header.png" becomes "resources/images/header.png".
        declareImage(key, IMAGE_PATH + path);
    }

    /******************************************************************************
     * ACCESS METHODS
     ******************************************************************************/

    protected Map<String, ImageDescriptor> getImageDescriptors() {
        // Both fields are assigned before declareImages runs, so the declareImage calls it makes
        // find them set and do not re-enter this initialisation.
        if (image_descriptors == null) {
            // INITIALISE
            image_registry = new ImageRegistry();
            image_descriptors = new HashMap<String, ImageDescriptor>();

            // DECLARE STANDARD IMAGES
            declareImages();
        }

        return image_descriptors;
    }

    protected ImageRegistry getImageRegistry() {
        // Mirrors getImageDescriptors, so whichever getter runs first creates both fields
        // together.
        if (image_registry == null) {
            // INITIALISE
            image_registry = new ImageRegistry();
            image_descriptors = new HashMap<String, ImageDescriptor>();

            // DECLARE STANDARD IMAGES
            declareImages();
        }

        return image_registry;
    }
}
