// Stand-in for the downloader SDK's TaskDetail, which is not served; the download package names it only as a type.
package downloadstate;

public class TaskDetail {
}
