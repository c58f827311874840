/*
 * Describes a request's outcome: the ResultWriter class, a list of targets created with the
 * object, and the forward, call and call-back attributes. These attributes are read through the
 * inherited get, so a resource-tagged value resolves to module text.
 */
package nga.servlet.config;

import nga.servlet.spi.ResultWriter;

public class ResultInfo extends ConfigurationInfo {
    private static final long serialVersionUID = 1L;

    private Class<ResultWriter> writer;
    private TargetInfoList targetInfoList;

    public ResultInfo(ModuleInfo moduleInfo) {
        super(moduleInfo);
        this.targetInfoList = new TargetInfoList();
    }

    public Class<ResultWriter> getWriter() {
        return writer;
    }

    public void setWriter(Class<ResultWriter> writer) {
        this.writer = writer;
    }

    public TargetInfoList getTargetInfoList() {
        return this.targetInfoList;
    }

    public String getForward() {
        return get("forward");
    }

    public String getCall() {
        return get("call");
    }

    public String getCallBack() {
        return get("call-back");
    }

}
