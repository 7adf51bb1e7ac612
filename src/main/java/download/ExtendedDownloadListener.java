/*
 * Adds no methods; implementers supply exactly DownloadListener's seven callbacks.
 */
package download;

public interface ExtendedDownloadListener extends DownloadListener {
}
