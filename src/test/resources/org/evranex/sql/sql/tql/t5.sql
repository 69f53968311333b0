text before the first id is ignored
-- statements of LoaderTest
#t5_count
select count(*) from t5_l
#t5_by_n
select id from t5_l
-- comment inside a statement
where n > ?
order by id;
#t5_named
select id, n from t5_l where n between :lo and :hi order by id
#t5_tpl
select id from t5_l where n > :lo and id <> ? order by id
#t5_ins
insert into t5_l(id, n) values(?, ?)
#t5_del
delete from t5_l where id = :id
#t5_db
select 'plain' v
#t5_db:MYSQL
select 'mysql' v
#t5_db:oracle
select 'oracle' v from dual
