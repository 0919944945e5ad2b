<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %><!DOCTYPE html>
<html><head><title>500 Server error</title></head>
<body><h1>Server error</h1><p>Error 500: <%= request.getAttribute("javax.servlet.error.request_uri") == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("javax.servlet.error.request_uri"))) %></p></body></html>
