// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.service.upgrade;

/** An upgrade service: the host starts it by class name before the version's SQL. */
public interface IUpgradeService {
    UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName);
}
