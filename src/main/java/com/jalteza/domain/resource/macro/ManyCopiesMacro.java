/*
 * Lists every file of the version passed as evaluation argument as an open.file link, one per
 * line. Email files get an email description as label, archived files a fixed archived label, and
 * other files their path. Email descriptions come from a received or sent pattern, filled in
 * through one MessageFormat shared by all instances.
 */
package com.jalteza.domain.resource.macro;

import com.jalteza.domain.document.EmailEntity;
import com.jalteza.domain.document.FileEntity;
import com.jalteza.domain.document.VersionEntity;
import com.jalteza.domain.resource.Resources;
import com.jalteza.infrastructure.resource.EvaluationContext;
import com.jalteza.infrastructure.resource.EvaluationException;
import com.jalteza.infrastructure.resource.ResourceMacro;

import java.text.MessageFormat;
import java.util.List;

/**
 * manycopiesMacro implementation
 */
public class ManyCopiesMacro extends ResourceMacro
{
  public static final String NAME = "manycopies";

  /**
   * This field is static and mutable: each use calls applyPattern and then format, so the pattern
   * has to be set right before every formatting call.
   */
  private static MessageFormat formatter = new MessageFormat("");

  public ManyCopiesMacro() {
    super(NAME, LINK_ATTRIBUTE_SPEC);
  }

  public void evaluate(EvaluationContext evalContext) throws EvaluationException {
    VersionEntity version = EvalUtils.getEvalArgAsVersion(evalContext);  
    List files = version.getFiles();
    for(int i = 0; i < files.size(); i++) {
      FileEntity file = (FileEntity)files.get(i);
      String label;
      if (file.isEmail()) {
        label = getEmailLabel(file);
      }
      else if(file.isCategoryArchived()) {
        label = Resources.getString("openfileaction.archived.file.label");
      }
      else {
        label = file.getPath();
      }
      evalContext.addLink("open.file", file, label, label);
      
      // The newline goes only between entries, so three files give link, newline, link, newline,
      // link, with no trailing newline.
      if(i != files.size() - 1)
        evalContext.addText("\n"); 
    }
  }
  
  private String getEmailLabel(FileEntity file) {
    String label = null;
    EmailEntity email = (EmailEntity)file;
    
    String subject = email.getSubjectValue();
    String folder = email.getFolderName();
    String none = Resources.getString("openfileaction.none");
    String msg;
    if(email.isCategoryReceived()) {
      msg = Resources.getString("openfileaction.email.received.label");
      String from = email.getFromValue();
      
      // If the pattern resource is missing, the label stays null and is returned as such.
      // Otherwise a missing subject, sender or folder is replaced by the localized none string,
      // and the three values fill pattern arguments 0, 1 and 2.
      if(null != msg) {
        String labels[] = new String[] {
            null != subject ? subject : none,
            null != from ? from : none,
            null != folder ? folder : none,
        };

        formatter.applyPattern(msg);
        label = formatter.format(labels);
      }
    }
    else {
      msg = Resources.getString("openfileaction.email.sent.label");
      String to = email.getToValue();
      
      if(null != msg) {
        String labels[] = new String[] {
            null != subject ? subject : none,
            null != to ? to : none,
            null != folder ? folder : none,
        };
        
        formatter.applyPattern(msg);
        label = formatter.format(labels);
      }
    }
    
    return label;
  }

}
