// Stand-in for the platform's database routes: every route leads to the one database at db.url.
package kd.bos.db;

public class DBRoute {

	public static final DBRoute basedata = new DBRoute();
}
