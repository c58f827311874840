/*
 * Bundles a template id with six configuration sections: parameter, property, result, error
 * result, forwarding result and target. Each section is created empty with no module attached.
 * update merges another template into this one section by section, so templates can be layered by
 * applying them in order.
 */
package nga.servlet.config;

public class TemplateInfo{
    private static final long serialVersionUID = 1L;

    private String id;
    private ParameterInfo parameterInfo;
    private PropertyInfo propertyInfo;
    private ResultInfo resultInfo;
    private ResultInfo onErrorInfo;
    private ResultInfo onForwardingInfo;
    private TargetInfo targetInfo;
    
    public TemplateInfo(String id){
        this.id=id;
        parameterInfo=new ParameterInfo(null);
        propertyInfo=new PropertyInfo(null);
        resultInfo=new ResultInfo(null);
        onErrorInfo=new ResultInfo(null);
        onForwardingInfo=new ResultInfo(null);
        targetInfo=new TargetInfo(null);
    }
    
    public String getId(){
        return id;
    }
    
    public ParameterInfo getParameterInfo(){
        return this.parameterInfo;
    }
    
    public PropertyInfo getPropertyInfo(){
        return this.propertyInfo;
    }

    public ResultInfo getResultInfo(){
        return this.resultInfo;
    }

    public ResultInfo getOnErrorInfo(){
        return this.onErrorInfo;
    }

    public ResultInfo getOnForwardingInfo(){
        return this.onForwardingInfo;
    }
    
    public TargetInfo getTargetInfo(){
        return this.targetInfo;
    }
    
    /**
     * Copies each section of the given template into the matching section here through putAll.
     * Values already in this template under the same keys are overwritten by the given template's
     * values, so the last template applied wins.
     */
    public void update(TemplateInfo templateInfo){
        propertyInfo.putAll(templateInfo.propertyInfo);
        parameterInfo.putAll(templateInfo.parameterInfo);
        resultInfo.putAll(templateInfo.resultInfo);
        onErrorInfo.putAll(templateInfo.onErrorInfo);
        onForwardingInfo.putAll(templateInfo.onForwardingInfo);
        targetInfo.putAll(templateInfo.targetInfo);
    }   
}
