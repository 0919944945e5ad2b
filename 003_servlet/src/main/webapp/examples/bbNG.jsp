<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/bbNG" prefix="bbNG" %>
<%-- The page frame with its scripts, a file picker and a data-collection text editor field.
     The page tag checks the login and the licence before it renders. --%>
<bbNG:learningSystemPage title="bbNG tags" authentication="Y">
  <bbNG:jsFile href="/examples/example.js"/>
  <bbNG:jsBundleMessage uniqueKey="example.greeting" value="Hello from a bundle message"/>
  <bbNG:jspBlock>
    <script type="text/javascript">var exampleLoaded = false;</script>
  </bbNG:jspBlock>
  <bbNG:jsOnLoad>exampleLoaded = true; document.getElementById('onload').textContent = 'on-load block ran';</bbNG:jsOnLoad>
  <p id="onload"></p>
  <form method="post" enctype="multipart/form-data">
    <bbNG:filePicker baseElementName="exampleFile" mode="LOCAL_FILE_ONLY" bypassStepCheck="true"/>
    <bbNG:textbox name="exampleText" label="Text" text="Some &lt;b&gt;formatted&lt;/b&gt; text"/>
  </form>
</bbNG:learningSystemPage>
