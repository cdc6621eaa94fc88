// The stub server's address for the pages; the start or a test may rewrite this line. A page's query "server=" wins.
window.SERVER_URL = 'http://127.0.0.1:8780/';
