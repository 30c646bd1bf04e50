/*
 * Static helper that creates a new Android ResourcesLoader instance on every call.
 */
package resources;

import android.content.res.loader.ResourcesLoader;

public abstract class ResourcesLoaderFactory {
  public static ResourcesLoader newResourcesLoader() {
    return new ResourcesLoader();
  }
}
