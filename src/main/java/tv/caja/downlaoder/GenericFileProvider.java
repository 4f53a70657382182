/*
 * Empty FileProvider subclass; all sharing behavior comes from FileProvider itself.
 */
package tv.caja.downlaoder;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider {
}
