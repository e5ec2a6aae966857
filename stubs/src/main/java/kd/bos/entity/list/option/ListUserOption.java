// Stand-in of the host platform for running this project here, not that platform's code.
package kd.bos.entity.list.option;

public class ListUserOption {
    private int maxReturnData = 10000;

    public int getMaxReturnData() {
        return maxReturnData;
    }

    public void setMaxReturnData(int maxReturnData) {
        this.maxReturnData = maxReturnData;
    }
}
