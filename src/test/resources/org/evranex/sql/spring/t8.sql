-- read by SpringDAOTest through @DataBase(scanPackages)
#t8_add
insert into t8_item(name) values(?)
