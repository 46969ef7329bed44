// Stand-in for the host's x4db:/ addresses (the host's database is not to be had here): read as
// the xstore:/ addresses are, from a file below the folder named by standin.store.
package standin.x4db;

public class Handler extends standin.xstore.Handler {
}
