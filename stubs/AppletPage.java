// Stand-in for a browser's Java plug-in: reads an HTML page, starts the applet of its <applet> tag
// in a Frame with a status bar, and is that applet's stub and context. Members nothing calls stay empty.
import java.applet.*;
import java.awt.*;
import java.awt.event.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;

@SuppressWarnings("removal")
public class AppletPage implements AppletStub, AppletContext {
  Map<String,String> params=new HashMap<>();URL doc,base;Applet applet;Frame frame=new Frame();Label status=new Label();

  public static void main(String[] a) throws Exception{new AppletPage(new File(a[0]));}

  static Map<String,String> attrs(String tag){
    Map<String,String> m=new HashMap<>();
    Matcher a=Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))").matcher(tag);
    while(a.find()) m.put(a.group(1).toLowerCase(),a.group(2)!=null?a.group(2):a.group(3)!=null?a.group(3):a.group(4));
    return m;
  }

  public AppletPage(File page) throws Exception{
    Matcher t=Pattern.compile("(?is)<applet\\b([^>]*)>(.*?)</applet>").matcher(Files.readString(page.toPath()));
    t.find();Map<String,String> a=attrs(t.group(1));
    Matcher p=Pattern.compile("(?i)<param\\b[^>]*>").matcher(t.group(2));
    while(p.find()){Map<String,String> m=attrs(p.group());params.put(m.get("name").toLowerCase(),m.get("value"));}
    doc=page.getAbsoluteFile().toURI().toURL();
    base=new URL(doc,a.getOrDefault("codebase",".").replaceAll("([^/])$","$1/"));
    java.util.List<URL> path=new ArrayList<>(java.util.List.of(base));
    if(a.containsKey("archive")) for(String s:a.get("archive").split(",")) path.add(new URL(base,s.trim()));
    applet=(Applet)new URLClassLoader(path.toArray(new URL[0])).loadClass(a.get("code").replaceAll("\\.class$",""))
      .getDeclaredConstructor().newInstance();
    applet.setStub(this);
    applet.setPreferredSize(new Dimension(Integer.parseInt(a.get("width")),Integer.parseInt(a.get("height"))));
    frame.setTitle(page.getName());frame.add(applet,BorderLayout.CENTER);frame.add(status,BorderLayout.SOUTH);
    frame.addWindowListener(new WindowAdapter(){
      public void windowIconified(WindowEvent e){applet.stop();}
      public void windowDeiconified(WindowEvent e){applet.start();}
      public void windowClosing(WindowEvent e){applet.stop();applet.destroy();frame.dispose();}
    });
    frame.pack();applet.init();frame.setVisible(true);applet.start();
  }

  /**
   * Always true, even after stop, whereas a browser reports false once the applet has been
   * stopped.
   */
  public boolean isActive(){return true;}
  public URL getDocumentBase(){return doc;}
  public URL getCodeBase(){return base;}
  public String getParameter(String name){return params.get(name.toLowerCase());}
  public AppletContext getAppletContext(){return this;}
  public void appletResize(int w,int h){}
  public AudioClip getAudioClip(URL u){return null;}
  public Image getImage(URL u){return Toolkit.getDefaultToolkit().createImage(u);}
  public Applet getApplet(String name){return null;}
  public Enumeration<Applet> getApplets(){return Collections.emptyEnumeration();}
  /**
   * Does nothing, where a browser would replace the page with the document.
   */
  public void showDocument(URL u){}
  /**
   * Prints the URL and target instead of opening the document in that frame as a browser would.
   */
  public void showDocument(URL u,String target){System.out.println("showDocument "+u+" "+target);}
  public void showStatus(String s){status.setText(s);}
  public void setStream(String key,InputStream s){}
  public InputStream getStream(String key){return null;}
  public Iterator<String> getStreamKeys(){return null;}
}
