// Stand-in for the downloader SDK's TaskOptions, which is not served; the download package names it only as a type.
package downloadstate;

public class TaskOptions {
}
