<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/bbUI" prefix="bbUI" %>
<%-- Legacy tags: a caret list with two carets and the legacy text editor field. --%>
<!DOCTYPE html>
<html><head><title>bbUI tags</title></head>
<body>
  <bbUI:caretList description="Example carets">
    <bbUI:caret title="Home" href="/" description="The start page"/>
    <bbUI:caret title="Help" href="/help" target="_blank" description="Opens in a new window"/>
  </bbUI:caretList>
  <form method="post">
    <bbUI:textbox name="legacyText" label="Text" text="Plain text" rows="4" cols="60"/>
  </form>
</body></html>
