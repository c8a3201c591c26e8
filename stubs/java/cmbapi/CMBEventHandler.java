// Stand-in for the China Merchants Bank pay SDK's answer callback.
package cmbapi;

public interface CMBEventHandler {
  void onResp(CMBResponse resp);
}
