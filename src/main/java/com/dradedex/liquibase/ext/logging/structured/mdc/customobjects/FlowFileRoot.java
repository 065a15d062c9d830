/*
 * Builds a nested snapshot of a loaded flow file for structured logging, as a Liquibase
 * CustomMdcObject. The snapshot holds the file's name, its stripped resource path, user metadata,
 * stages with their actions, included files, global variables and nested flow files. The main
 * constructor does all the work in one pass, copying from FlowFileLoad and the stage map into
 * Stages, Includes and FlowFilesNested holders. Each collection is keyed by 1-based position
 * strings ("1", "2", ...) taken from an AtomicInteger counter, so entries follow the source maps'
 * iteration order. The no-argument constructor leaves every field null for filling through the
 * setters.
 */
package com.dradedex.liquibase.ext.logging.structured.mdc.customobjects;

import com.dradedex.liquibase.ext.flow.file.FlowFileHelper;
import com.dradedex.liquibase.ext.flow.file.FlowFileLoad;
import com.dradedex.liquibase.ext.flow.file.Stage;
import com.dradedex.liquibase.ext.util.ProStringUtil;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import liquibase.logging.mdc.CustomMdcObject;
import liquibase.resource.Resource;

public class FlowFileRoot implements CustomMdcObject {

    /**
     * Name given to the stage that addEndStage appends after the regular stages.
     */
    public static final String END_STAGE = "endStage";

    private String name;
    private String path;
    private Map<String, Object> userMetadata;
    private Stages stages;
    private Includes includedFiles;
    private LinkedHashMap<String, Object> globalVariables;
    private FlowFilesNested flowFilesNested;

    public FlowFileRoot() {
    }

    public FlowFileRoot(
            String fileName,
            FlowFileLoad flowFile,
            Map<String, Stage> flowFileStages,
            Stage endStage) {

        this.setName(fileName);
        this.setPath(getResourcePath(flowFile.resource));
        this.setUserMetadata(flowFile.flowFile.getUserMetadata());

        this.stages = new Stages();
        // The counter is an AtomicInteger because the forEach lambda cannot reassign a local. It
        // is passed on to addEndStage so the end stage takes the next number: stages build and
        // test become "1" and "2", and the end stage becomes "3".
        AtomicInteger i1 = new AtomicInteger(1);

        flowFileStages.forEach((stageName, stage) -> {
            FlowStage flowStage = createFlowStage(stageName, stage);
            this.stages.getStage().put(Integer.toString(i1.getAndIncrement()), flowStage);
        });

        addEndStage(endStage, i1);

        // Without includes, includedFiles stays null rather than holding an empty Includes;
        // fileCount equals the number of entries put below.
        if (flowFile.includes != null) {
            this.includedFiles = new Includes();
            this.includedFiles.setFileCount(flowFile.includes.size());
            AtomicInteger i2 = new AtomicInteger(1);
            flowFile.includes.forEach((includeFileName, includeFile) -> {
                IncludeFile file = new IncludeFile();
                file.name = includeFileName;
                file.path = getResourcePath(includeFile);
                this.includedFiles.getFile().put(Integer.toString(i2.getAndIncrement()), file);
            });
        }

        if (flowFile.globalVariables != null) {
            // Stores the loaded map reference itself, so later changes to that map show through
            // this object.
            this.setGlobalVariables(flowFile.globalVariables);
        }

        loadNestedFlowFiles(flowFile);
    }

    /**
     * Unlike includes, flowFilesNested is never left null: with no nested files it holds an empty
     * holder whose fileCount is 0. Each nested entry keeps its name and root stage. If resolving
     * its resource throws IOException, the entry is still added, with a null path.
     */
    private void loadNestedFlowFiles(FlowFileLoad flowFile) {
        if (flowFile.nestedFlowFiles == null) {
            this.flowFilesNested = new FlowFilesNested();
            this.flowFilesNested.setFileCount(0);
            return;
        }

        this.flowFilesNested = new FlowFilesNested();
        this.flowFilesNested.setFileCount(flowFile.nestedFlowFiles.size());
        AtomicInteger i2 = new AtomicInteger(1);
        flowFile.nestedFlowFiles.forEach((nestedFile, rootStage) -> {
            NestedFile file = new NestedFile();
            file.name = nestedFile;
            file.rootStage = rootStage;
            try {
                file.path = this.getResourcePath(FlowFileHelper.determineResource(nestedFile));
            } catch (IOException ignore) {
            }
            this.flowFilesNested
                    .getFile()
                    .put(Integer.toString(i2.getAndIncrement()), file);
        });
    }

    private FlowStage createFlowStage(String stageName, Stage stage) {
        FlowStage flowStage = new FlowStage();
        flowStage.setName(stageName);
        // A null stage still yields an entry, carrying only its name.
        flowStage.setUserMetadata(stage != null ? stage.getUserMetadata() : null);
        if (stage != null && stage.getActions() != null) {
            createFlowAction(stage, flowStage);
        }
        return flowStage;
    }

    /**
     * Stage variables are copied only here, so a stage without an actions list gets no stageVars.
     * Actions are numbered from "1" within each stage, in list order.
     */
    private void createFlowAction(Stage stage, FlowStage flowStage) {
        AtomicInteger i3 = new AtomicInteger(1);
        flowStage.setStageVars(stage.getVariables());
        stage.getActions()
                .forEach((action) -> {
                    FlowAction flowAction = new FlowAction();
                    flowAction.setType(action.getType());
                    flowAction.setCommand(action.getCommand());
                    flowAction.setUserMetadata(action.getUserMetadata());
                    flowStage.addAction(Integer.toString(i3.getAndIncrement()), flowAction);
                });
    }

    /**
     * Only the name is recorded for the end stage; its metadata, variables and actions are not
     * copied, and no entry is added when endStage is null.
     */
    private void addEndStage(Stage endStage, AtomicInteger i1) {
        if (endStage != null) {
            FlowStage flowStage = new FlowStage();
            flowStage.setName(END_STAGE);
            this.stages.getStage().put(Integer.toString(i1.getAndIncrement()), flowStage);
        }
    }

    /**
     * A null resource gives a null path; otherwise the URI is passed through
     * ProStringUtil.stripUriPrefix.
     */
    private String getResourcePath(Resource resource) {
        return resource != null
                ? ProStringUtil.stripUriPrefix(resource.getUri())
                : null;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Stages getStages() {
        return stages;
    }

    public void setStages(Stages stages) {
        this.stages = stages;
    }

    public Includes getIncludedFiles() {
        return includedFiles;
    }

    public void setIncludedFiles(Includes includedFiles) {
        this.includedFiles = includedFiles;
    }

    public Map<String, Object> getGlobalVariables() {
        return globalVariables;
    }

    public void setGlobalVariables(LinkedHashMap<String, Object> globalVariables) {
        this.globalVariables = globalVariables;
    }

    public FlowFilesNested getFlowFilesNested() {
        return flowFilesNested;
    }

    public void setFlowFilesNested(FlowFilesNested flowFilesNested) {
        this.flowFilesNested = flowFilesNested;
    }

    public Map<String, Object> getUserMetadata() {
        return userMetadata;
    }

    public void setUserMetadata(Map<String, Object> userMetadata) {
        this.userMetadata = userMetadata;
    }
}
