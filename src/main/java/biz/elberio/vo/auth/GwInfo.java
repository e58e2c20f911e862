/*
 * Describes one gateway as an IP and two ports, all kept as strings with no parsing or range
 * check, so converting the ports to numbers is left to whoever reads them.
 */
package biz.elberio.vo.auth;

public class GwInfo {

    private String gwIp;
    private String gwMsgPort;
    private String gwReportPort;

    /**
     * As the only constructor, it needs all three values when the object is created; the setters
     * can replace them afterwards.
     */
    public GwInfo(String gwIp, String gwMsgPort, String gwReportPort) {
        this.gwIp = gwIp;
        this.gwMsgPort = gwMsgPort;
        this.gwReportPort = gwReportPort;
    }

    public String getGwIp() {
        return gwIp;
    }

    public void setGwIp(String gwIp) {
        this.gwIp = gwIp;
    }

    public String getGwMsgPort() {
        return gwMsgPort;
    }

    public void setGwMsgPort(String gwMsgPort) {
        this.gwMsgPort = gwMsgPort;
    }

    public String getGwReportPort() {
        return gwReportPort;
    }

    public void setGwReportPort(String gwReportPort) {
        this.gwReportPort = gwReportPort;
    }

    @Override
    public String toString() {
        // Quotes each of the three values; a null field shows as 'null'.
        return "GwInfo{" +
                "gwIp='" + gwIp + '\'' +
                ", gwMsgPort='" + gwMsgPort + '\'' +
                ", gwReportPort='" + gwReportPort + '\'' +
                '}';

    }
}
