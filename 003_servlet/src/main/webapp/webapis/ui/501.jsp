<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %><!DOCTYPE html>
<html><head><title>501 Not implemented</title></head>
<body><h1>Not implemented</h1><p>Error 501: <%= request.getAttribute("javax.servlet.error.request_uri") == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("javax.servlet.error.request_uri"))) %></p></body></html>
