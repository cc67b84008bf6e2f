package br.gov.garlatro.aghu.casca.db;
