<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" %><!DOCTYPE html>
<html><head><title>404 Page not found</title></head>
<body><h1>Page not found</h1><p>Error 404: <%= request.getAttribute("javax.servlet.error.request_uri") == null ? "" : org.apache.commons.lang.StringEscapeUtils.escapeHtml(String.valueOf(request.getAttribute("javax.servlet.error.request_uri"))) %></p></body></html>
